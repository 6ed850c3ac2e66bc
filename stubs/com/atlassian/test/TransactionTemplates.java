package com.atlassian.test;

import com.atlassian.sal.api.transaction.TransactionTemplate;

/**
 * Stand-in for the host's test transactions: templates for tests.
 */
public final class TransactionTemplates
{
    private TransactionTemplates()
    {
    }

    /**
     * A template that runs the callback at once, with no transaction around it.
     */
    public static <E extends Exception> TransactionTemplate simpleTransaction()
    {
        return new TransactionTemplate()
        {
            @Override
            public <T> T execute(com.atlassian.sal.api.transaction.TransactionCallback<T> action)
            {
                return action.doInTransaction();
            }
        };
    }
}
