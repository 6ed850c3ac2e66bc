/*
 * Tests the result store in AbstractActionResultService through a minimal subclass that only
 * supplies a cache name. The mocked CacheFactory hands back a mocked Cache only for that name, and
 * the cache's get, put and remove are wired to a HashMap. storeResults and getAndClearResults
 * therefore round-trip through real map state that tests can inspect. The tests cover lookups of
 * unknown keys, a single successful read, and the rule that a stored result can be read once and
 * is then gone.
 */
package com.atlassian.upm.core.actionresult;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheSettings;
import com.atlassian.upm.api.util.Option;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

import static org.hamcrest.Matchers.equalTo;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.when;

@RunWith(MockitoJUnitRunner.class)
public class AbstractActionResultServiceTest {

    private static final String MOCK_CACHE_NAME = "mockCacheName";

    @Mock
    CacheFactory cacheFactory;

    @Mock
    Cache<String, ActionResultCollection> cache;

    @Mock
    ActionResultCollection actionResultCollection;

    Map<String, ActionResultCollection> cacheMap;

    ActionResultService resultService;

    @Before
    public void setup()
    {
        cacheMap = new HashMap<String, ActionResultCollection>();
        // The eq matcher means the service must request its cache under the name from
        // getCacheName, otherwise getCache yields null; doReturn avoids the generic type mismatch
        // when() would hit with the Cache return type.
        doReturn(cache).when(cacheFactory).getCache(eq(MOCK_CACHE_NAME), any(), any(CacheSettings.class));

        // Reads fall through to cacheMap, so a key never stored returns null, which the service
        // must turn into an empty Option.
        when(cache.get(anyString())).thenAnswer(new Answer<ActionResultCollection>() {
            @Override
            public ActionResultCollection answer(InvocationOnMock iom) {
                return cacheMap.get(iom.getArgument(0));
            }
        });

        // remove and put return nothing, so doAnswer is used to mutate cacheMap as a side effect.
        doAnswer(new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock iom) {
                cacheMap.remove(iom.getArgument(0));
                return null;
            }
        }).when(cache).remove(anyString());

        doAnswer(new Answer<Void>() {
            @Override
            public Void answer(InvocationOnMock iom) {
                String key = (String) iom.getArguments()[0];
                ActionResultCollection res = (ActionResultCollection) iom.getArguments()[1];
                cacheMap.put(key, res);
                return null;
            }
        }).when(cache).put(anyString(), any(ActionResultCollection.class));

        resultService = new MockActionResultService(cacheFactory);
    }

    @Test
    public void noResultReturnsNone()
    {
        Option<ActionResultCollection> results = resultService.getAndClearResults("unknownKey");
        assertFalse(results.isDefined());
    }

    @Test
    public void resultReturnsSome()
    {
        String key = "knownKey";
        // This key-specific stub takes precedence over the map-backed answer, so the lookup
        // succeeds without anything being stored.
        when(cache.get(key)).thenReturn(actionResultCollection);
        Option<ActionResultCollection> results = resultService.getAndClearResults(key);
        assertThat(results, equalTo(Option.some(actionResultCollection)));
    }

    @Test
    public void resultAccessingIsRestrictedToOneTimeUse()
    {
        // The key comes from the service itself; the second read must find nothing because the
        // first getAndClearResults removed the entry via cache.remove.
        String key = resultService.storeResults(actionResultCollection);
        Option<ActionResultCollection> results1 = resultService.getAndClearResults(key);
        // checkState throws IllegalStateException rather than failing an assertion, marking this
        // as a precondition of the test and not the behaviour under check.
        Preconditions.checkState(results1.isDefined());
        Option<ActionResultCollection> results2 = resultService.getAndClearResults(key);
        assertFalse(results2.isDefined());
    }

    @Test
    public void storingResultsAddsToTheCache() {
        // This guards against cacheMap already holding entries, which would make the non-empty
        // check below meaningless.
        Preconditions.checkState(cacheMap.isEmpty());
        resultService.storeResults(actionResultCollection);
        assertFalse(cacheMap.isEmpty());
    }

    @Test
    public void storedResultsAreAccessible() {
        Preconditions.checkState(cacheMap.isEmpty());
        String key = resultService.storeResults(actionResultCollection);
        Option<ActionResultCollection> results = resultService.getAndClearResults(key);
        assertThat(results, equalTo(Option.some(actionResultCollection)));
    }

    /**
     * The only abstract piece supplied is the cache name, which ties the subclass to the factory
     * stub in setup.
     */
    private static class MockActionResultService extends AbstractActionResultService
    {
        public MockActionResultService(CacheFactory cacheFactory) {
            super(cacheFactory);
        }

        @Override
        protected String getCacheName() {
            return MOCK_CACHE_NAME;
        }
    }
}
