package com.google.firebase.token.internal;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.firebase.FirebaseException;

/**
 * The implementation simply delegates the work to the base class.
 */
@KeepForSdk
public class TokenResult extends FirebaseException {
  /**
   * The token string becomes the message of this FirebaseException.
   */
  public TokenResult(String token) {
    super(token);
  }
}
