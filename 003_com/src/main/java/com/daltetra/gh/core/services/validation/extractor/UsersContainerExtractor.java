package com.daltetra.gh.core.services.validation.extractor;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.gh.core.models.security.UsersContainer;
import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collects a stream of users containers into one extraction: each container adds its id to the
 * set of its kind.
 */
public class UsersContainerExtractor implements Collector<UsersContainer, UsersContainersExtraction, UsersContainersExtraction> {

    @Override
    public Supplier<UsersContainersExtraction> supplier() {
        return UsersContainersExtraction::new;
    }

    @Override
    public BiConsumer<UsersContainersExtraction, UsersContainer> accumulator() {
        return (extraction, usersContainer) -> usersContainer.accept(new IUsersContainerVisitor() {
            @Override
            public void visit(UserUsersContainer userUsersContainer) {
                extraction.add(userUsersContainer);
            }

            @Override
            public void visit(GroupUsersContainer groupUsersContainer) {
                extraction.add(groupUsersContainer);
            }

            @Override
            public void visit(RoleUsersContainer roleUsersContainer) {
                extraction.add(roleUsersContainer);
            }

            @Override
            public void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {
                extraction.add(globalAPIKeyUsersContainer);
            }
        });
    }

    @Override
    public BinaryOperator<UsersContainersExtraction> combiner() {
        return UsersContainersExtraction::addAll;
    }

    @Override
    public Function<UsersContainersExtraction, UsersContainersExtraction> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        return Set.of(Characteristics.IDENTITY_FINISH);
    }
}
