/*
 * Checks, without a Spring context, how InterceptorCache picks a bean's methods by prefix and
 * pattern and orders them. Also checks how Model.merge joins two inject levels on equal keys.
 */
package com.ly.mybatis.mapperservice;

import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.example.User;
import com.ly.mybatis.mapperservice.service.core.InterceptorCache;
import com.ly.mybatis.mapperservice.service.join.inject.MapStream;
import com.ly.mybatis.mapperservice.service.join.inject.Model;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * How interceptor methods are chosen and ordered, and how inject levels join their rows.
 */
class InterceptorCacheAndMergeTest {

    /**
     * The insertPattern "save" replaces "insert", so beforeInsert takes no part in inserts here.
     */
    @Interceptor(value = User.class, insertPattern = "save", insertOrder = {"beforeSaveB", "beforeSaveA"}, injectPattern = "dept")
    public static class Named {
        public void beforeSave() {
        }

        public void beforeSaveA() {
        }

        public void beforeSaveB() {
        }

        // Not chosen: the prefix must match with its case, and only the pattern ignores case.
        public void BeforeSaveC() {
        }

        public void postSAVE() {
        }

        public void beforeInsert() {
        }

        public void injectDept() {
        }

        public void injectOther() {
        }
    }

    @Test
    void methodsAreChosenByPrefixAndAnyCasePatternAndTheOrderListGoesFirst() {
        InterceptorCache cache = InterceptorCache.getInstance();
        // The order list's names come first, in the list's order, followed by the remaining match.
        assertThat(names(cache.getBeforeInserts(Named.class))).containsExactly("beforeSaveB", "beforeSaveA", "beforeSave");
        assertThat(names(cache.getPostInserts(Named.class))).containsExactly("postSAVE");
        assertThat(names(cache.getInjects(Named.class))).containsExactly("injectDept");
        assertThat(cache.getBeforeUpdates(Named.class)).isEmpty();
        assertThat(cache.getBeforeInserts(String.class)).isEmpty();
    }

    @Test
    void mergeJoinsOnEqualKeysOncePerMatchingRowAndDropsTheUnmatched() {
        List<Model> sources = Model.of(Arrays.asList(1, 2, 3, 4));
        // Sources 1, 2 and 3 pass the filter and become keys 1, 0 and 1; source 4 is dropped.
        List<Model> keys = new MapStream().filter((Integer i) -> i < 4).map((Integer i) -> i % 2).construct(sources);
        // "a" and "b" each give 1 and "cc" gives 2, and each also gives a null row.
        List<Model> rows = new MapStream().flatMap((String s) -> Arrays.asList(s.length(), null)).construct(Model.of(Arrays.asList("a", "b", "cc")));

        // The key 1 from sources 1 and 3 meets the rows from "a" and "b", which gives four pairs.
        // Key 0, row 2 and the null rows match nothing.
        assertThat(Model.merge(keys, rows)).extracting(Model::source, Model::join)
                .containsExactlyInAnyOrder(tuple(1, "a"), tuple(1, "b"), tuple(3, "a"), tuple(3, "b"));
        // Building the key level left the source models' own join values unchanged.
        assertThat(sources).extracting(Model::join).containsExactly(1, 2, 3, 4);
    }

    private static List<String> names(List<Method> methods) {
        return methods.stream().map(Method::getName).collect(Collectors.toList());
    }
}
