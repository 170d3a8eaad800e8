/*
 * Returns a registrar's password policy, saving a new row holding only the registrar id when none
 * exists yet. update copies an incoming policy's fields onto the stored one and saves the stored
 * one.
 */
package com.ap.greenpole.usermodule.service;

import com.ap.greenpole.usermodule.model.RegistrarPasswordPolicy;
import com.ap.greenpole.usermodule.repository.RegistrarPasswordPolicyRepository;

import io.github.thecarisma.FatalObjCopierException;
import io.github.thecarisma.ObjCopier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class RegistrarPasswordPolicyService {

    @Autowired
    RegistrarPasswordPolicyRepository repository;

    public RegistrarPasswordPolicy getRegistrarPasswordPolicy(long registrarId)
    {
        // Saved only if findByRegistrarId finds nothing, since orElseGet calls the save lazily.
        RegistrarPasswordPolicy created = new RegistrarPasswordPolicy();
        created.setRegistrarId(registrarId);
        try {
            return repository.findByRegistrarId(registrarId).orElseGet(() -> repository.save(created));
        } catch (DataAccessException e) {
            return null;
        }
    }

    public RegistrarPasswordPolicy update(RegistrarPasswordPolicy existing, RegistrarPasswordPolicy incoming) throws FatalObjCopierException
    {
        // Values flow from incoming into existing, and existing is what gets saved.
        ObjCopier.copyFields(existing, incoming);
        return repository.save(existing);
    }
}
