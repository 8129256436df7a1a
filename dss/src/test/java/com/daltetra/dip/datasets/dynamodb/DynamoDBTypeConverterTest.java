/*
 * Checks that a DynamoDB number, alone and inside a number set, converts back to exactly its own
 * text. 123456789.5 has ten significant digits, more than a float keeps, so any rounding through
 * float would change the text.
 */
package com.daltetra.dip.datasets.dynamodb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Numbers read from DynamoDB keep every digit of their text. */
class DynamoDBTypeConverterTest {
    @Test
    void fractionalNumbersKeepFullPrecision() {
        DynamoDBTypeConverter converter = new DynamoDBTypeConverter();
        assertEquals("123456789.5", converter.getDynamoValue(AttributeValue.fromN("123456789.5"), null, null, null).getAsString());
        // A number set is compared through toString, which prints its one element inside brackets.
        assertEquals("[123456789.5]", converter.getDynamoValue(AttributeValue.fromNs(List.of("123456789.5")), null, null, null).toString());
    }
}
