/*
 * Behaviour held by one being: execute yields its next action or null, and release frees what it
 * claimed.
 */
package com.lannevel.snoopies;

import universum.bi.Event;

interface Nature {
    public Event execute();
    public void release();
}
