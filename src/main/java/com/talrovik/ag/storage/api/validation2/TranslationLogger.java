/*
 * Logs translation maps for the current thread, using per-thread state held in public static
 * ThreadLocal fields. Callers place the table, column and translation settings into those fields,
 * and logTranslations reads them. It substitutes placeholder text when any of them is absent,
 * stores a Context of company, table and column names, and then writes five info lines tagged with
 * the thread's hash code. Each value is per thread, so it must be set on the same thread that
 * later calls logTranslations.
 */
package com.talrovik.ag.storage.api.validation2;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to log translations.
 *
 */
public class TranslationLogger {

    protected final static Logger log = LoggerFactory.getLogger(TranslationLogger.class);

    /**
     * Custom translations.
     */
    public static final ThreadLocal<TranslationSettings> customTranslations = new ThreadLocal<>();

    /**
     * Table.
     */
    public static final ThreadLocal<Table> table = new ThreadLocal<>();

    /**
     * Column.
     */
    public static final ThreadLocal<Column> column = new ThreadLocal<>();

    /**
     * Context.
     */
    public static final ThreadLocal<Context> context = new ThreadLocal<>();

    /**
     * Get custom translation.
     *
     * @return {@link TranslationSettings}
     */
    public static TranslationSettings getCustomTranslations() {
        // Returns null when nothing has been set on this thread; logTranslations then logs a
        // placeholder instead of the settings.
        return customTranslations.get();
    }

    private static void setContext(Context ctx) {
        // Replaces any Context stored earlier on this thread; logTranslations is the only caller.
        context.set(ctx);
    }

    /**
     * Get table.
     *
     * @return {@link Table}
     */
    public static Table getTable() {
        return table.get();
    }

    /**
     * Get column.
     *
     * @return {@link Column}
     */
    public static Column getColumn() {
        return column.get();
    }

    /**
     * Log translations.
     *
     * @param currentI18n current table translation
     * @param oldI18n old table translation
     * @param newI18n new table translation
     */
    public static void logTranslations(
        Map<String, String> currentI18n,
        Map<String, String> oldI18n,
        Map<String, String> newI18n) {

        // Hash code of the current Thread object, prefixed to every line so output from concurrent
        // threads can be told apart.
        int threadId = Thread.currentThread().hashCode();
        Table t = getTable();
        Column c = getColumn();
        // A null table yields "company-unknown" and "table-unknown", so nothing below dereferences
        // a null table or column.
        String company = t == null ? "company-unknown" : t.getCompany();
        String tableName = t == null ? "table-unknown" : t.getName();
        String colName = c == null ? "column-unknown" : c.getName();
        // The Context keeps the substituted names, so with no table set it holds "company-unknown"
        // and "table-unknown".
        setContext(new Context(company, tableName, colName));
        StringBuffer sbCtx = new StringBuffer("[" + tableName + ", " + colName + "]");

        // With neither table nor column set, this logs "<hash> company-unknown [table-unknown,
        // column-unknown]".
        log.info(threadId + " " + company + " " + sbCtx.toString());

        // Maps are rendered through string concatenation, so a null map appears as "null".
        log.info(threadId + " : currentI18n = " + currentI18n);
        log.info(threadId + " : oldI18n     = " + oldI18n);
        log.info(threadId + " : newI18n     = " + newI18n);

        TranslationSettings tsSettings = getCustomTranslations();
        log.info(threadId + " : custom      = " + (tsSettings == null ? "company-custom-translations-unknown" : tsSettings.toString()));
    }

    /**
     * TranslationSettings class.
     */
    public static class TranslationSettings {

        private String _company;
        private String _appId;
        private boolean _hasCustomTranslations;
        private boolean _useCustomTranslations;

        /**
         * Get use custom translations flag.
         *
         * @return true/false
         */
        public boolean isUseCustomTranslations() {
            return _useCustomTranslations;
        }

        /**
         * @return TranslationSettings as string.
         */
        @Override
        public String toString() {
            // Each pair ends with ';', e.g. default fields give
            // "_company=null;_appId=null;_hasCustomTranslations=false;_useCustomTranslations=false;".
            StringBuffer s = new StringBuffer();
            return s
                .append("_company=")
                .append(_company)
                .append(';')
                .append("_appId=")
                .append(_appId)
                .append(';')
                .append("_hasCustomTranslations=")
                .append(_hasCustomTranslations)
                .append(';')
                .append("_useCustomTranslations=")
                .append(_useCustomTranslations)
                .append(';')
                .toString();
        }
    }

    /**
     * Context class.
     */
    public static class Context {

        /**
         * Public mutable fields, filled by the constructor from the names computed in
         * logTranslations.
         */
        public String company;
        public String table;
        public String column;

        /**
         * Constructor.
         */
        public Context(String company, String table, String column) {
            this.company = company;
            this.table = table;
            this.column = column;
        }

    }

}
