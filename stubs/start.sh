#!/usr/bin/env bash
# 在本机安装并启动 braralio-ai 依赖的全部服务（可重复执行，已在运行的跳过）：
# MariaDB（开启 ROW 格式 binlog）、Redis、RabbitMQ，以及 stubs/ 下的替身服务与 Canal Server 启动器。
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
data=${STUB_DATA:-/tmp/braralio-stubs}
mkdir -p "$data"

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_port() { # 端口 名称 [秒]
    for _ in $(seq 1 "${3:-120}"); do listening "$1" && { echo "$2 is up on 127.0.0.1:$1"; return 0; }; sleep 1; done
    echo "$2 did not come up on 127.0.0.1:$1, see $data/*.log" >&2; return 1
}

# 1. Debian 包
packages="mariadb-server redis-server rabbitmq-server espeak-ng sox"
missing=$(for p in $packages; do dpkg -s "$p" >/dev/null 2>&1 || echo "$p"; done)
if [ -n "$missing" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
fi

# 2. MariaDB：binlog 供 Canal 读取
cat > /etc/mysql/mariadb.conf.d/99-braralio.cnf <<'CNF'
[mysqld]
bind-address  = 127.0.0.1
server_id     = 1
log_bin       = mysql-bin
binlog_format = ROW
CNF
if ! listening 3306; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    nohup mysqld_safe >"$data/mariadb.log" 2>&1 &
fi
wait_port 3306 MariaDB
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS braralio_ai DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'braralio'@'localhost' IDENTIFIED BY 'braralio';
CREATE USER IF NOT EXISTS 'braralio'@'127.0.0.1' IDENTIFIED BY 'braralio';
GRANT ALL ON braralio_ai.* TO 'braralio'@'localhost';
GRANT ALL ON braralio_ai.* TO 'braralio'@'127.0.0.1';
CREATE USER IF NOT EXISTS 'canal'@'localhost' IDENTIFIED BY 'canal';
CREATE USER IF NOT EXISTS 'canal'@'127.0.0.1' IDENTIFIED BY 'canal';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'localhost';
GRANT SELECT, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'canal'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mysql -uroot < "$here/source-schema.sql"
# 其他系统写源表用的账号（测试以它写入订单行）
{
    echo "CREATE USER IF NOT EXISTS 'source'@'127.0.0.1' IDENTIFIED BY 'source';"
    for db in byh-health-management nursing-care byh-online-outpatient byh_medicalcloud_service yh-wisdom-medical; do
        echo "GRANT ALL ON \`$db\`.* TO 'source'@'127.0.0.1';"
    done
} | mysql -uroot

# 3. Redis 与 RabbitMQ
listening 6379 || redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$data" --logfile "$data/redis.log"
wait_port 6379 Redis
if ! listening 5672; then
    RABBITMQ_NODE_IP_ADDRESS=127.0.0.1 nohup rabbitmq-server >"$data/rabbitmq.log" 2>&1 &
fi
wait_port 5672 RabbitMQ 180

# 4. 替身服务与 Canal Server（各自独立的 JVM）
if [ ! -f "$here/target/braralio-stubs-1.0.0.jar" ] || [ -n "$(find "$here/src" "$here/pom.xml" -newer "$here/target/braralio-stubs-1.0.0.jar")" ]; then
    mvn -B -q -f "$here/pom.xml" package
fi
cp="$here/target/braralio-stubs-1.0.0.jar:$here/target/lib/*"
start_java() { # 端口 名称 主类 参数...
    local port=$1 name=$2; shift 2
    listening "$port" || nohup java -cp "$cp" "$@" >"$data/$name.log" 2>&1 &
}
start_java 18082 nls stubs.NlsStub 18081 18082
start_java 18083 oss stubs.OssStub 18083 "$data/oss"
start_java 18084 dify stubs.DifyStub 18084
start_java 11111 canal stubs.CanalLauncher orders
wait_port 18081 "NLS token stub"
wait_port 18082 "NLS gateway stub"
wait_port 18083 "OSS stub"
wait_port 18084 "Dify stub"
wait_port 11111 "Canal server"
