package com.atlassian.sal.api.transaction;

/**
 * Stand-in for the host's transactions: the work to run in one.
 */
public interface TransactionCallback<T>
{
    T doInTransaction();
}
