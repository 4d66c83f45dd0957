// Stand-in for Firebase Performance's method-trace annotation (the library is not served): it
// marks a function and records nothing.
package com.google.firebase.perf.metrics

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class AddTrace(val name: String)
