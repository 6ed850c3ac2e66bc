/*
 * Holds action results in an immutable list ordered by the declaration order of
 * `ActionResultType`: successes, then warnings, then errors.
 */
package com.atlassian.upm.core.actionresult;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;

/**
 * Action results sorted successes first, then warnings, then errors.
 */
public class ActionResultCollection
{
    private final ImmutableList<ActionResult> results;

    public ActionResultCollection(Iterable<ActionResult> results)
    {
        // `sortedCopyOf` sorts stably, so results of the same type keep their input order. It also
        // rejects null elements.
        this.results = ImmutableList.sortedCopyOf(Comparator.comparing(ActionResult::getType), results);
    }

    public Iterable<ActionResult> get()
    {
        return results;
    }
}
