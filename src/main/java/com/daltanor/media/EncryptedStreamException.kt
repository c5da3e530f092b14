package com.daltanor.media

import java.io.IOException

/** Thrown when a playlist uses an encryption method other than AES-128. */
class EncryptedStreamException : IOException("Canal com criptografia não suportada (só AES-128 é aceito)")
