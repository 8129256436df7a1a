/*
 * Contract shared by the local and Kubernetes EDA kernels: start() launches the kernel, getLink()
 * gives the block link to talk over, and close() shuts it down.
 */
package com.daltetra.dip.eda.compute.engine.python;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.security.AuthCtx;

import java.io.Closeable;
import java.io.IOException;

public interface PythonKernel extends Closeable {
  public JavaBlockLink getLink();

  public boolean isAlive();

  public AuthCtx getAuthCtx();

  public void start() throws IOException, CodedException, InterruptedException;

  @Override
  public void close() throws IOException;
}
