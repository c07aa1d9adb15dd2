/* Stand-in for Firebase Auth's sign-in result (not served); the app reads nothing of it. */
package com.google.firebase.auth;

public class AuthResult {
}
