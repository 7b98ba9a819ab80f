package asynctask;

/** Listener stored by TaskRunner and handed out by getListener. */
interface ResultListener {
}
