/*
 * Returns a registrar's account-policy settings, creating and saving an empty row the first time
 * one is read. It patches a row by copying an incoming object's fields onto the stored one and
 * saving that stored object.
 */
package com.ap.greenpole.usermodule.service;

import com.ap.greenpole.usermodule.model.RegistrarAccountPolicySettings;
import com.ap.greenpole.usermodule.repository.RegistrarAccountPolicySettingsRepository;

import io.github.thecarisma.FatalObjCopierException;
import io.github.thecarisma.ObjCopier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class RegistrarAccountPolicySettingsService {

    @Autowired
    RegistrarAccountPolicySettingsRepository repository;

    public RegistrarAccountPolicySettings getRegistrarAccountPolicySettings(long registrarId)
    {
        // The new row is built up front but saved only when the lookup comes back empty, because
        // orElseGet runs the save lazily.
        RegistrarAccountPolicySettings created = new RegistrarAccountPolicySettings();
        created.setRegistrarId(registrarId);
        try {
            return repository.findByRegistrarId(registrarId).orElseGet(() -> repository.save(created));
        } catch (DataAccessException e) {
            return null;
        }
    }

    public RegistrarAccountPolicySettings update(RegistrarAccountPolicySettings existing, RegistrarAccountPolicySettings incoming) throws FatalObjCopierException
    {
        // existing is the persisted record that gets saved. incoming only supplies values.
        ObjCopier.copyFields(existing, incoming);
        return repository.save(existing);
    }
}
