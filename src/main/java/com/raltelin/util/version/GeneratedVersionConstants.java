/*
 * Fixed build values that Version copies into its public constants at class initialization.
 */
package com.raltelin.util.version;

interface GeneratedVersionConstants {

    final String VERSION_NUMBER = "1.0";


    final String VERSION_NAME = "1.0";



    final int VERSION_REVISION = Integer.parseInt("8344");


    final String VERSION_COMMIT_ID = "8af8275299a2b9fa2ff858857f95f8bed733a631";

}
