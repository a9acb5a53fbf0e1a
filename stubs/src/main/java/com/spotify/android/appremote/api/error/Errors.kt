// Stand-in for the Spotify App Remote SDK's connection errors (not served).
package com.spotify.android.appremote.api.error

/**
 * Only CouldNotFindSpotifyApp carries a message; these stubs produce only it and
 * SpotifyDisconnectedException.
 */
open class SpotifyAppRemoteException(message: String? = null) : Exception(message)
class AuthenticationFailedException : SpotifyAppRemoteException()
class CouldNotFindSpotifyApp : SpotifyAppRemoteException("Spotify app not installed")
class NotLoggedInException : SpotifyAppRemoteException()
class OfflineModeException : SpotifyAppRemoteException()
class SpotifyConnectionTerminatedException : SpotifyAppRemoteException()
class SpotifyDisconnectedException : SpotifyAppRemoteException()
class SpotifyRemoteServiceException : SpotifyAppRemoteException()
class UnsupportedFeatureVersionException : SpotifyAppRemoteException()
class UserNotAuthorizedException : SpotifyAppRemoteException()
