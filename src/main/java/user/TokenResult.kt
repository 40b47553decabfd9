/*
 * Holds a token string, which may be null.
 */
package user

class TokenResult(val token: String?)
