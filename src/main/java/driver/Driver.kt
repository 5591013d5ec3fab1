package driver

/** A database driver; app.db.DatabaseDelegate is the one over Android's SQLite. */
interface Driver
