/*
 * Declares a step over a byte block and its round constants.
 */
package com;

/**
 * Implemented by StatePermutation, which nothing calls.
 */
interface ByteTransform {
    void permuteState(byte[] block, byte[] roundConstants);
}
