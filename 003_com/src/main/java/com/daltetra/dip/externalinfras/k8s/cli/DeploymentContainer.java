/*
 * Models a container's resource limits and requests, keeping CPU and memory as the unparsed
 * strings from the source document, each null when absent.
 */
package com.daltetra.dip.externalinfras.k8s.cli;

import org.jspecify.annotations.Nullable;

public class DeploymentContainer {
  public Resources resources;

    public static class Resources {
      public @Nullable Limits limits;
      public @Nullable Requests requests;

      public static class Limits {
          public @Nullable String cpu;
          public @Nullable String memory;
      }

      public static class Requests {
          public @Nullable String cpu;
          public @Nullable String memory;
        }
    }
}
