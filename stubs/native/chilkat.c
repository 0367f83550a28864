/* Stand-in for the Chilkat native library (libchilkat): empty, so that System.loadLibrary("chilkat") succeeds on the JVM. */
