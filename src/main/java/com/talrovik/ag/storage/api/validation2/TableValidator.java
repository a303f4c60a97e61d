package com.talrovik.ag.storage.api.validation2;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.StorageException.ErrorType;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;

import lombok.SneakyThrows;

/**
 * Class to validate table.
 *
 */
public class TableValidator {

    private UniqueValueValidator uniqueValueValidator = new UniqueValueValidator();

    private UniqueKeysValidator uniqueKeysValidator = new UniqueKeysValidator();

    private DataTypeValidator dataTypeValidator = new DataTypeValidator();

    private Rethrower rethrower = new Rethrower();

    private RequiredValueValidator requiredValueValidator = new RequiredValueValidator();

    private ColumnValidator columnValidator = new ColumnValidator();

    private TableMissingValidator tableValidator = new TableMissingValidator();

    /**
     * This field is never called from this class.
     */
    private EmptyValidator placeholderValidator = new EmptyValidator();

    /**
     * Check that table {@code table} exists in storage.
     *
     * @param table name of table
     * @throws StorageException exception
     */
    public void checkTable(String table) throws StorageException {
        // Column arguments are null here; the missing-table check uses only the table name.
        tableValidator.validate(table, null, null);
    }

    /**
     * Check unique table column values.
     *
     * @param table  name of table
     * @param before entity before synchronisation
     * @param after  entity after synchronisation
     * @throws StorageException exception
     */
    public void checkUniqueValue(String table, Column before, Column after) throws StorageException {
        uniqueValueValidator.validate(table, before, after);
    }

    /**
     * Check unique table keys.
     *
     * @param table  name of table
     * @param before entity before synchronisation
     * @param after  entity after synchronisation
     * @throws StorageException exception
     */
    public void checkUniqueKeys(String table, Column before, Column after) throws StorageException {
        uniqueKeysValidator.validate(table, before, after);
    }

    /**
     * Check data types.
     *
     * @param table  name of table
     * @param before entity before synchronisation
     * @param after  entity after synchronisation
     * @throws StorageException exception
     */
    public void checkDataType(String table, Column before, Column after) throws StorageException {
        dataTypeValidator.validate(table, before, after);
    }

    /**
     * Re throw exception.
     *
     * @param table      name of table
     * @param before     entity before synchronisation
     * @param after      entity after synchronisation
     * @param settingEx  exception
     */
    public void rethrow(String table, Column before, Column after, TableTemplate.AgSettingsValidationException settingEx) throws StorageException {
        rethrower.rethrow(table, before, after, settingEx);
    }

    /**
     * Check required values.
     *
     * @param table  name of table
     * @param before entity before synchronisation
     * @param after  entity after synchronisation
     * @throws StorageException exception
     */
    public void checkRequiredValue(String table, Column before, Column after) throws StorageException {
        requiredValueValidator.validate(table, before, after);
    }

    /**
     * Check that header field {@code before} exists in table.
     *
     * @param table  name of table
     * @param before entity before synchronisation
     * @param after  entity after synchronisation
     * @throws StorageException exception
     */
    public void checkColumnExists(String table, Column before, Column after) throws StorageException {
        columnValidator.validate(table, before, after);
    }

    /**
     * Column validation - check if column exists in table.
     */
    public static class ColumnValidator {

        /**
         * Check column is exists.
         *
         * @param table      name of table
         * @param before     entity before synchronisation
         * @param after      entity after synchronisation
         * @param exceptions exceptions for nested
         * @throws StorageException exception for table
         */
        public void validate(
            String table,
            Column before,
            Column after,
            StorageException... exceptions) throws StorageException {

            // Every call throws. The check itself happens at the call site, and reaching this
            // method means the column is missing. before must not be null because its field is
            // read for the message.
            throw new StorageException(
                ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                new FormattedMessage(
                    "Column {0} does not exist in table {1} in new version of application",
                    before.getField(),
                    table));
        }

    }

    /**
     * Table validation.
     */
    public static class TableMissingValidator {

        /**
         * The most inner validation.
         *
         * @param table      name of table
         * @param column     column
         * @param mapping    column mapping
         * @param exceptions exceptions for nested
         * @throws StorageException exception for table
         */
        public void validate(
            String table,
            Column column,
            Column mapping,
            StorageException... exceptions) throws StorageException {

            // Every call throws; reaching this method means the table is missing.
            throw new StorageException(
                ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                new FormattedMessage("Table {0} does not exist in new version of application", table));
        }

    }

    /**
     * Rethrows the first passed exception.
     */
    public static class Rethrower {

        /**
         * Rethrow exception.
         *
         * @param table      name of table
         * @param column     column
         * @param mapping    column mapping
         * @param exceptions exception for nested
         */
        @SneakyThrows
        public void rethrow(
            String table,
            Column column,
            Column mapping,
            StorageException... exceptions) {

            // Only the first exception is thrown and any others are ignored. An empty array gives
            // ArrayIndexOutOfBoundsException. SneakyThrows lets the checked StorageException leave
            // without a throws clause.
            throw exceptions[0];
        }
    }

    /**
     * Validator without checks.
     */
    public static class EmptyValidator {
    }

    /**
     * Unique validator.
     */
    public static class UniqueValueValidator {

        /**
         * The most inner validation.
         *
         * @param table      name of table
         * @param before     entity before synchronisation
         * @param after      entity after synchronisation
         * @param exceptions exceptions for nested
         * @throws StorageException exception for table
         */
        public void validate(
            String table,
            Column before,
            Column after,
            StorageException... exceptions) throws StorageException {

            // Every call throws. before must not be null because its field is read for the
            // message.
            throw new StorageException(
                ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                new FormattedMessage(
                    "Incorrect unique value of column {0} in table {1} in new version of application",
                    before.getField(),
                    table));
        }

    }

    /**
     * Unique validator.
     */
    public static class UniqueKeysValidator {

        /**
         * The most inner validation.
         *
         * @param table      name of table
         * @param before     entity before synchronisation
         * @param after      entity after synchronisation
         * @param exceptions exceptions for nested
         * @throws StorageException exception for table
         */
        public void validate(
            String table,
            Column before,
            Column after,
            StorageException... exceptions) throws StorageException {

            // Every call throws. before must not be null because its field is read for the
            // message.
            throw new StorageException(
                ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                new FormattedMessage(
                    "Incorrect unique keys value of column {0} in table {1} in new version of application",
                    before.getField(),
                    table));
        }

    }

    /**
     * Data type validator.
     */
    public static class DataTypeValidator {

        /**
         * The most inner validation.
         *
         * @param table      name of table
         * @param before     entity before synchronisation
         * @param after      entity after synchronisation
         * @param exceptions exceptions for nested
         * @throws StorageException exception for table
         */
        public void validate(
            String table,
            Column before,
            Column after,
            StorageException... exceptions) throws StorageException {

            // Every call throws. before must not be null because its field is read for the
            // message.
            throw new StorageException(
                ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                new FormattedMessage(
                    "Incorrect datatype of column {0} in table {1} in new version of application",
                    before.getField(),
                    table));
        }

    }

    /**
     * Required value validator.
     */
    public static class RequiredValueValidator {

        /**
         * The most inner validation.
         *
         * @param table      name of table
         * @param before     entity before synchronisation
         * @param after      entity after synchronisation
         * @param exceptions exceptions for nested
         * @throws StorageException exception for table
         */
        public void validate(
            String table,
            Column before,
            Column after,
            StorageException... exceptions) throws StorageException {

            // Every call throws. before must not be null because its field is read for the
            // message.
            throw new StorageException(
                ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                new FormattedMessage(
                    "Incorrect required value of column {0} in table {1} in new version of application",
                    before.getField(),
                    table));
        }

    }

}
