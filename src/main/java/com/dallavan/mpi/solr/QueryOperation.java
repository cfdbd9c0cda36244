/*
 * Defines exactly two constants, AND and OR, for picking a boolean query operation.
 */
package com.dallavan.mpi.solr;

public enum QueryOperation {
    AND,
    OR;
}
