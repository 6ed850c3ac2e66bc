/*
 * Verifies that ActionResultCollection orders its results by type: successes first, then warnings,
 * then errors. Six mocked results, two of each type, are handed over interleaved as error,
 * warning, success, twice. Each test then reads the types at fixed positions of the iterable
 * returned by get(). The order within one type is not checked.
 */
package com.atlassian.upm.core.actionresult;

import com.google.common.collect.Iterables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

import static com.google.common.collect.ImmutableList.of;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class ActionResultCollectionTest {

    @Mock
    ActionResult error;

    @Mock
    ActionResult warning;

    @Mock
    ActionResult success;

    @Mock
    ActionResult error2;

    @Mock
    ActionResult warning2;

    @Mock
    ActionResult success2;

    ActionResultCollection results;

    @Before
    public void setup()
    {
        // Only getType is stubbed, so type is the only property these orderings can depend on.
        when(error.getType()).thenReturn(ActionResult.ActionResultType.ERROR);
        when(warning.getType()).thenReturn(ActionResult.ActionResultType.WARNING);
        when(success.getType()).thenReturn(ActionResult.ActionResultType.SUCCESS);

        when(error2.getType()).thenReturn(ActionResult.ActionResultType.ERROR);
        when(warning2.getType()).thenReturn(ActionResult.ActionResultType.WARNING);
        when(success2.getType()).thenReturn(ActionResult.ActionResultType.SUCCESS);

        // The input order puts errors first, so passing tests show the collection reorders its
        // contents rather than keeping insertion order.
        results = new ActionResultCollection(of(error, warning, success, error2, warning2, success2));
    }

    @Test
    public void successMessagesSortedFirst() {
        // Positions 0 and 1 hold the two successes, which started at input indexes 2 and 5.
        assertThat(getTypeOf(0), is(equalTo(ActionResult.ActionResultType.SUCCESS)));
        assertThat(getTypeOf(1), is(equalTo(ActionResult.ActionResultType.SUCCESS)));
    }

    @Test
    public void warningMessagesSortedSecond() {
        assertThat(getTypeOf(2), is(equalTo(ActionResult.ActionResultType.WARNING)));
        assertThat(getTypeOf(3), is(equalTo(ActionResult.ActionResultType.WARNING)));
    }

    @Test
    public void errorMessagesSortedLast() {
        assertThat(getTypeOf(4), is(equalTo(ActionResult.ActionResultType.ERROR)));
        assertThat(getTypeOf(5), is(equalTo(ActionResult.ActionResultType.ERROR)));
    }

    /**
     * Iterables.get throws IndexOutOfBoundsException if the collection holds fewer than idx + 1
     * results, so a dropped element fails the test with an exception.
     */
    private ActionResult.ActionResultType getTypeOf(int idx) {
        return Iterables.get(results.get(), idx).getType();
    }
}
