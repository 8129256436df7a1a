/*
 * Plain immutable holders that Jackson's XML module turns into a JUnit report, where the
 * annotations alone decide the XML shape. A caller builds a TestCase per step, with a Failure or
 * null, groups them into a TestSuite with its counts, and wraps the suites in the TestSuites root
 * to serialize. The counts are not derived from the cases here, so the caller must keep tests,
 * failures, errors and skipped consistent with the list it passes.
 */
package com.daltetra.dip.scheduler.scenarios.testing;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.List;

/**
 * A JUnit XML report, in the form test report readers expect: a testsuites root holding one
 * testsuite per scenario run, each holding one testcase per step, with a failure element for the
 * failed or aborted ones. Counts, names and durations (in seconds) are attributes; the stack trace
 * is the text of the failure element.
 */
public class JunitXmlReport {
    /**
     * Never instantiated; the class only groups the nested report types.
     */
    private JunitXmlReport() {}

    @JacksonXmlRootElement(localName = "testsuites")
    public static class TestSuites {
        /**
         * Without wrapping, each testsuite is a direct child of testsuites, with no extra element
         * around the list.
         */
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "testsuite")
        public final List<TestSuite> testSuites;

        public TestSuites(List<TestSuite> testSuites) {
            this.testSuites = testSuites;
        }
    }

    public static class TestSuite {
        @JacksonXmlProperty(isAttribute = true)
        public final String name;
        @JacksonXmlProperty(isAttribute = true)
        public final int tests;
        @JacksonXmlProperty(isAttribute = true)
        public final int failures;
        @JacksonXmlProperty(isAttribute = true)
        public final int errors;
        @JacksonXmlProperty(isAttribute = true)
        public final int skipped;
        @JacksonXmlProperty(isAttribute = true)
        public final double time;
        /**
         * Unwrapped like the suites, so testcase elements sit directly inside their testsuite.
         */
        @JacksonXmlElementWrapper(useWrapping = false)
        @JacksonXmlProperty(localName = "testcase")
        public final List<TestCase> testCases;

        public TestSuite(String name, int tests, int failures, int errors, int skipped, double time, List<TestCase> testCases) {
            this.name = name;
            this.tests = tests;
            this.failures = failures;
            this.errors = errors;
            this.skipped = skipped;
            this.time = time;
            this.testCases = testCases;
        }
    }

    public static class TestCase {
        @JacksonXmlProperty(isAttribute = true)
        public final String name;
        @JacksonXmlProperty(isAttribute = true)
        public final double time;
        /**
         * Not marked as an attribute, so it is written as a child element named after the field,
         * which is how JUnit readers find the failure of a case.
         */
        public final Failure failure;

        public TestCase(String name, double time, Failure failure) {
            this.name = name;
            this.time = time;
            this.failure = failure;
        }
    }

    public static class Failure {
        @JacksonXmlProperty(isAttribute = true)
        public final String message;
        @JacksonXmlProperty(isAttribute = true)
        public final String type;
        /**
         * The stack becomes the text content of the failure element, next to its message and type
         * attributes.
         */
        @JacksonXmlText
        public final String stack;

        public Failure(String message, String type, String stack) {
            this.message = message;
            this.type = type;
            this.stack = stack;
        }
    }
}
