// Stand-in for the Spotify App Remote SDK's Empty result type (not served).
package com.spotify.protocol.types;

public class Empty {}
