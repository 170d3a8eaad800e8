/*
 * Returns a registrar's alert settings, creating and saving a row with only the registrar id on
 * first read. update copies an incoming object's fields onto the stored row and saves the stored
 * row.
 */
package com.ap.greenpole.usermodule.service;

import com.ap.greenpole.usermodule.model.RegistrarSystemAlerts;
import com.ap.greenpole.usermodule.repository.RegistrarSystemAlertsRepository;

import io.github.thecarisma.FatalObjCopierException;
import io.github.thecarisma.ObjCopier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Service
public class RegistrarSystemAlertsService {

    @Autowired
    RegistrarSystemAlertsRepository repository;

    public RegistrarSystemAlerts getRegistrarSystemAlerts(long registrarId)
    {
        // Saved only when findByRegistrarId comes back empty, because orElseGet runs the save
        // lazily.
        RegistrarSystemAlerts created = new RegistrarSystemAlerts();
        created.setRegistrarId(registrarId);
        try {
            return repository.findByRegistrarId(registrarId).orElseGet(() -> repository.save(created));
        } catch (DataAccessException e) {
            return null;
        }
    }

    public RegistrarSystemAlerts update(RegistrarSystemAlerts existing, RegistrarSystemAlerts incoming) throws FatalObjCopierException
    {
        // incoming supplies values; existing is the record saved.
        ObjCopier.copyFields(existing, incoming);
        return repository.save(existing);
    }
}
