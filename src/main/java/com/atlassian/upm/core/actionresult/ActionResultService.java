package com.atlassian.upm.core.actionresult;

import com.atlassian.upm.api.util.Option;

/**
 * Keeps action results until they are read once.
 */
public interface ActionResultService
{
    /**
     * Stores the results and gives the key to read them by.
     */
    String storeResults(ActionResultCollection results);

    /**
     * The results stored under the key, which are removed.
     */
    Option<ActionResultCollection> getAndClearResults(String key);
}
