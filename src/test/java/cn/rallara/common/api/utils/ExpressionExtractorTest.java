/*
 * Tests extraction of the text inside each ${...} placeholder and the two filters applied to that
 * list.
 */
package cn.rallara.common.api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionExtractorTest {

    @Test
    void filterVarsTakesTheFirstSegmentAfterTheEnvPrefix() {
        var text = "${workflow.env.input.order.id ?? '123'} and ${other.value} ${a} ${workflow.env.id ?: '1'}"
                + " ${workflow.env.key ?? 'a.b'}";
        assertEquals(List.of("workflow.env.input.order.id ?? '123'", "other.value", "workflow.env.id ?: '1'",
                "workflow.env.key ?? 'a.b'"),
                ExpressionExtractor.of(text).extract().getResult());
        // Only entries starting with workflow.env. survive, each reduced to its next segment with
        // any default dropped: input.order.id gives input, and the dot inside 'a.b' does not split
        // key.
        assertEquals(List.of("input", "id", "key"), ExpressionExtractor.of(text).extract().filterVars().getResult());
    }

    @Test
    void filterByPrefixKeepsOrRemovesThePrefix() {
        var text = "${workflow.vars.total} ${workflow.env.name}";
        assertEquals(List.of("total"),
                ExpressionExtractor.of(text).extract().filterByPrefix("workflow.vars.", true).getResult());
        assertEquals(List.of("workflow.vars.total"),
                ExpressionExtractor.of(text).extract().filterByPrefix("workflow.vars.", false).getResult());
        // A null source extracts nothing rather than throwing.
        assertEquals(List.of(), ExpressionExtractor.of(null).extract().filterVars().getResult());
    }
}
