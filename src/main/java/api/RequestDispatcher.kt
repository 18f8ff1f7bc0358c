package api

/** Sends this dispatcher's request through the given client, completing the given task source. */
interface RequestDispatcher {
    fun dispatchRequest(report: Any?, callback: Any?)
}
