/*
 * Stand-in for the MSA OAID SDK's native library libmsaoaidsec, which no registry serves.
 * The Java stand-in does the work, so the library is empty: it only has to load.
 */
