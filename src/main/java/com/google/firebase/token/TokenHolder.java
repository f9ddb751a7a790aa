package com.google.firebase.token;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

/**
 * Holds a token string.
 */
public final class TokenHolder {
  private String token;

  public TokenHolder(String token) {
    this.token = token;
  }

  /**
   * Gets the token.
   *
   * @return The token passed to the {@link TokenHolder#TokenHolder TokenHolder}
   * constructor.
   */
  public final String getToken() {
    return this.token;
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof TokenHolder)) {
      return false;
    }

    TokenHolder other = (TokenHolder) obj;
    // Null-safe comparison, so two holders whose tokens are both null are equal.
    return Objects.equal(this.token, other.token);
  }

  @Override
  public final int hashCode() {
    // Hashes only the token, matching equals; a null token hashes to 31.
    return Arrays.hashCode(new Object[]{this.token});
  }

  @Override
  public final String toString() {
    return Objects.toStringHelper(this).add("token", this.token).toString();
  }
}
