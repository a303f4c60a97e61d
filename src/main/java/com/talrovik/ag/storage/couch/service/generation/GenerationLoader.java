package com.talrovik.ag.storage.couch.service.generation;

import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.NullableApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.bundle.entry.EntrySource;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import java.io.File;
import java.util.List;

/**
 * Loads a project from a source into a {@link GenerationConfiguration}.
 */
public interface GenerationLoader {

    /**
     * Loads the configuration into a {@link GenerationConfiguration}.
     *
     * @param source                   The source to load the configuration from.
     * @param includeTestConfiguration Tells whether test configuration shall be included or not.
     * @return An instance of {@link GenerationConfiguration}.
     * @throws NullableApiErrorException When loading the configuration failed.
     */
    GenerationConfiguration load(EntrySource source, boolean includeTestConfiguration) throws NullableApiErrorException;

    /**
     * Loads a list of {@link TableTemplate}s from the given file.
     *
     * @param reportFile The file to load the table templates from.
     * @return A list of {@link TableTemplate}s.
     * @throws ApiErrorException When the source could not be parsed.
     */
    List<TableTemplate> loadTableTemplates(File reportFile) throws ApiErrorException;

    /**
     * Loads the roles from the given file for the given platform, or throws when the file cannot
     * be parsed.
     */
    List<RoleType> loadRoles(File sourceFile, RolePlatform platform) throws ApiErrorException;

}
