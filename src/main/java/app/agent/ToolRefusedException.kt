package app.agent

/** Thrown by a tool that will not do what it was asked; the message says why. */
class ToolRefusedException(message: String) : Exception(message)
