/*
 * Two-valued level, LOW or HIGH, with no fields or behavior.
 */
package com.elrifen.library.model;

public enum VerifyLevel {
    LOW, HIGH
}
