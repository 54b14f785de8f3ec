// Stand-in for the OASIS platform SDK: the answer to one of its questions.
package com.oasis.sdk;

public interface OasisCallback {
  void success(String result);
}
