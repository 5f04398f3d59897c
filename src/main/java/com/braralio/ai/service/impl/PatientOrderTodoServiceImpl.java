/*
 * Wraps PatientOrderTodoMapper for to-do entries that are addressed either by numeric id or by
 * order type plus source id. Only create adds logic: it defaults status to 0 and createTime to
 * now, inserts the entry, and re-reads the row by getId(). That re-read depends on the insert
 * filling in the id. Update and delete methods turn affected-row counts into booleans, and no
 * exceptions are caught here.
 */
package com.braralio.ai.service.impl;

import com.braralio.ai.mapper.PatientOrderTodoMapper;
import com.braralio.ai.model.PatientOrderTodo;
import com.braralio.ai.service.PatientOrderTodoService;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PatientOrderTodoServiceImpl implements PatientOrderTodoService {
    
    /**
     * Field injection, so the mapper is set by Spring after construction and is null if the class
     * is built by hand.
     */
    @Autowired
    private PatientOrderTodoMapper patientOrderTodoMapper;
    
    @Override
    @Transactional
    public PatientOrderTodo create(PatientOrderTodo patientOrderTodo) {
        // 设置默认值
        if (patientOrderTodo.getStatus() == null) {
            // Only a null status is defaulted; a caller-supplied status is kept as is.
            patientOrderTodo.setStatus(0);
        }
        if (patientOrderTodo.getCreateTime() == null) {
            // A createTime supplied by the caller is preserved, which allows back-dated entries.
            patientOrderTodo.setCreateTime(new Date());
        }
        
        patientOrderTodoMapper.insert(patientOrderTodo);
        // Returns the row as read back from storage rather than the argument object; if the insert
        // did not set the id, this reads with a null id.
        return patientOrderTodoMapper.selectById(patientOrderTodo.getId());
    }
    
    @Override
    public PatientOrderTodo getById(Long id) {
        return patientOrderTodoMapper.selectById(id);
    }
    
    @Override
    public PatientOrderTodo getByOrderTypeAndSourceId(String orderType, String sourceId) {
        return patientOrderTodoMapper.selectByOrderTypeAndSourceId(orderType, sourceId);
    }
    
    @Override
    public List<PatientOrderTodo> getByPatientId(String patientId) {
        return patientOrderTodoMapper.selectByPatientId(patientId);
    }
    
    @Override
    public List<PatientOrderTodo> getByPatientIdAndStatus(String patientId, Integer status) {
        return patientOrderTodoMapper.selectByPatientIdAndStatus(patientId, status);
    }
    
    @Override
    public List<PatientOrderTodo> getByStatus(Integer status) {
        return patientOrderTodoMapper.selectByStatus(status);
    }
    
    @Override
    public List<PatientOrderTodo> getByCondition(String patientId, Integer status, int page, int size) {
        // page is zero-based: page 3 with size 10 gives offset 30. The mapper takes size before
        // offset.
        int offset = page * size;
        return patientOrderTodoMapper.selectByCondition(patientId, status, size, offset);
    }
    
    @Override
    @Transactional
    public boolean update(PatientOrderTodo patientOrderTodo) {
        // true means at least one row changed; 0 rows gives false rather than an exception.
        return patientOrderTodoMapper.update(patientOrderTodo) > 0;
    }
    
    @Override
    @Transactional
    public boolean updateStatus(Long id, Integer status) {
        return patientOrderTodoMapper.updateStatus(id, status) > 0;
    }
    
    @Override
    @Transactional
    public boolean updateStatusByOrderTypeAndSourceId(String orderType, String sourceId, Integer status) {
        // Matching on order type and source id may touch several rows; any count above 0 gives
        // true.
        return patientOrderTodoMapper.updateStatusByOrderTypeAndSourceId(orderType, sourceId, status) > 0;
    }
    
    @Override
    @Transactional
    public boolean deleteById(Long id) {
        return patientOrderTodoMapper.deleteById(id) > 0;
    }
    
    @Override
    @Transactional
    public boolean deleteByOrderTypeAndSourceId(String orderType, String sourceId) {
        // Returns false when nothing matched, so deleting twice gives true and then false.
        return patientOrderTodoMapper.deleteByOrderTypeAndSourceId(orderType, sourceId) > 0;
    }
    
    @Override
    public long countByCondition(String patientId, Integer status) {
        // Passes the same filter values as getByCondition, so it can supply the total count for
        // those pages.
        return patientOrderTodoMapper.countByCondition(patientId, status);
    }
}
