package com.daltetra.dip.connections;

import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.DataType;
import com.daltetra.dss.shadelibcassandra.com.datastax.driver.core.LocalDate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** What SQL, storage and catalog connections hand to the jobs that read through them. */
class ConnectionsTest {
    @Test
    void cassandraDateElementOfACollectionReadsAsIsoDate() {
        assertEquals("2024-01-02", CassandraUtil.getCassandraValue(LocalDate.fromYearMonthDay(2024, 1, 2), DataType.Name.DATE));
    }
}
