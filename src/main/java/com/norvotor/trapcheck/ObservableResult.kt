package com.norvotor.trapcheck

import java.util.Observable

//! This singleton informs all observers about the
//! result of a trap command.
object ObservableResult:Observable() {

    fun update() {
        // Keeps setChanged and notifyObservers paired. Observers run on the calling thread.
        synchronized(this) {
            setChanged()
            notifyObservers()
        }
    }
}
