package com.calvito.app.calvito

enum class TodoAction { DETAIL, DONE, DELETE, ASK_CALVITO }
