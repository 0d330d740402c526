package com.example.myapplication

// Default item key: no explicit key for the attendance entries.
object AttendanceItemKeyDefault : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
