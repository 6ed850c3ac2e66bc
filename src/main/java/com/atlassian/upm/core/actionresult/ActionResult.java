package com.atlassian.upm.core.actionresult;

/**
 * The result of an action, to be shown to the user who took it.
 */
public interface ActionResult
{
    ActionResultType getType();

    /**
     * Whether an action succeeded, succeeded with a warning, or failed.
     */
    enum ActionResultType
    {
        /**
         * Declaration order is the sort order in ActionResultCollection; reordering the constants
         * changes it.
         */
        SUCCESS, WARNING, ERROR
    }
}
