/*
 * Lists, fetches, saves and deletes approval requests. getAll matches by example on module plus
 * optional type and status, sorts by id, and pages the result in memory.
 */
package com.ap.greenpole.usermodule.service;

import com.ap.greenpole.usermodule.model.RequestApproval;
import com.ap.greenpole.usermodule.repository.RequestApprovalRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class RequestApprovalService {

    @Autowired
    RequestApprovalRepository repository;

    public RequestApproval.ListResponse getAll(String type, String status, String module, int offset, int limit)
    {
        RequestApproval probe = new RequestApproval();
        probe.setModule(module);
        // Query by example ignores null properties, so an empty type or status string is turned
        // into null to mean any value. A null argument throws at isEmpty.
        probe.setType(type.isEmpty() ? null : type);
        probe.setStatus(status.isEmpty() ? null : status);
        // Every matching row is loaded, then offset and limit slice it. Example: USER rows with
        // ids 1, 2 and 3, offset=2 and limit=5 give total 3, with data holding only id 3.
        List<RequestApproval> rows = repository.findAll(Example.of(probe), Sort.by("id"));
        return new RequestApproval.ListResponse(rows.size(), rows.stream().skip(offset).limit(limit).collect(Collectors.toList()));
    }

    public Optional<RequestApproval> getById(long id)
    {
        return repository.findById(id);
    }

    public RequestApproval save(RequestApproval requestApproval)
    {
        return repository.save(requestApproval);
    }

    public void delete(long id)
    {
        repository.deleteById(id);
    }
}
