/*
 * Holds merge options per thread in a ThreadLocal. current() returns the Options of the calling
 * thread, and beforeMerge is a hook with no effect.
 */
package com.talrovik.ag.storage.api.context;

/**
 * Options of the settings merge running on the current thread.
 */
public class MergeContext {

    /**
     * One slot per thread, so merges on different threads never see each other's options.
     */
    private static final ThreadLocal<Options> CURRENT = new ThreadLocal<>();

    /**
     * Called before each merge of the given maps.
     */
    public static void beforeMerge(Object left, Object center, Object right) {
        // Nothing to prepare: the merge reads its options through current().
    }

    /**
     * @return options of the current thread, or null
     */
    public static Options current() {
        // Null on a thread that has stored no options.
        return CURRENT.get();
    }

    public static class Options {

        private boolean preserveLocal;

        /**
         * @return true if values already present locally must not be replaced
         */
        public boolean isPreserveLocal() {
            return preserveLocal;
        }
    }
}
