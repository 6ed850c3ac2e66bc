package com.atlassian.sal.api.transaction;

/**
 * Stand-in for the host's transactions: runs work in a transaction.
 */
public interface TransactionTemplate
{
    <T> T execute(TransactionCallback<T> action);
}
