/*
 * Handles registrar persistence: a paged search whose filters match by case-insensitive substring,
 * lookups by id and by name, creation, patching by field copy, logo upload and deletion. Each
 * method hands straight to RegistrarRepository, so callers decide what a missing registrar or a
 * taken name means.
 */
package com.ap.greenpole.usermodule.service;

import static com.ap.greenpole.usermodule.repository.Filters.contains;

import com.ap.greenpole.usermodule.model.Registrar;
import com.ap.greenpole.usermodule.repository.RegistrarRepository;

import io.github.thecarisma.FatalObjCopierException;
import io.github.thecarisma.ObjCopier;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class RegistrarService {

    @Autowired
    RegistrarRepository repository;

    public Page<Registrar> getAll(String name, String address, String email, String phone, String currency, String country, Pageable pageable)
    {
        // All filters are ANDed, and Filters.contains adds no predicate for a null or empty value,
        // so omitted parameters don't narrow the search. Example: name=alp and country=NIG match a
        // registrar named Alpha in Nigeria. A registrar whose country is null fails the LIKE and
        // is excluded.
        Specification<Registrar> filter = Specification.<Registrar>where(contains("name", name)).and(contains("address", address))
                .and(contains("email", email)).and(contains("phone", phone))
                .and(contains("currency", currency)).and(contains("country", country));
        return repository.findAll(filter, pageable);
    }

    public Optional<Registrar> getById(long id)
    {
        return repository.findById(id);
    }

    public Optional<Registrar> getByName(String name)
    {
        return repository.findByName(name);
    }

    public Registrar save(Registrar registrar)
    {
        return repository.save(registrar);
    }

    public Registrar update(Registrar existing, Registrar incoming) throws FatalObjCopierException
    {
        ObjCopier.copyFields(existing, incoming);
        return repository.save(existing);
    }

    /**
     * Replaces the whole logo with the upload's bytes and saves. An empty upload stores an empty
     * array.
     */
    public Registrar updateLogo(Registrar registrar, MultipartFile file) throws IOException
    {
        registrar.setLogo(file.getBytes());
        return repository.save(registrar);
    }

    public void delete(long id)
    {
        repository.deleteById(id);
    }
}
