package internaluser

// The signed-in user of the app named appName.
class DefaultUser(val appName: String, val idToken: String)
