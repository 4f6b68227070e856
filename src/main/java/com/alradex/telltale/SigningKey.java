package com.alradex.telltale;

// Holds the base64-encoded public signing key.
public class SigningKey
{
    /**
     * A compile-time constant, so callers inline the value and must be rebuilt when it changes.
     */
    public static final String base64EncodedPublicKeyDontHack = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
