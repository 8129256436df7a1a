/*
 * Writers that can return a variant of themselves running in transactional mode.
 */
package com.daltetra.dip.output;

public interface TransactionalizableOutputWriter<T extends OutputWriter> {
    public T withTransactionalMode();
}
