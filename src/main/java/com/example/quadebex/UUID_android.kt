package com.example.quadebex

import java.util.UUID

actual fun randomUUID(): String = UUID.randomUUID().toString()
