// Stand-in for the AWS SDK Bedrock AgentCore types that the served SDK (2.40.3) lacks;
// AgentCore cannot be reached from this build. Written from the callers in this project.
package com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.bedrockagentcorecontrol;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Lazily fetches the pages of a list operation, following nextToken until it is null or empty. */
final class Pages {
    private Pages() {
    }

    static <Q, R> Iterable<R> of(Q firstRequest, Function<Q, R> call, Function<R, String> nextToken,
                                 BiFunction<Q, String, Q> withToken) {
        return () -> new Iterator<R>() {
            private Q request = firstRequest;

            @Override
            public boolean hasNext() {
                return request != null;
            }

            @Override
            public R next() {
                if (request == null) throw new NoSuchElementException();
                R page = call.apply(request);
                String token = nextToken.apply(page);
                request = token == null || token.isEmpty() ? null : withToken.apply(request, token);
                return page;
            }
        };
    }
}
