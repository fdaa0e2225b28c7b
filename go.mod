module ru.pelvilin.messenger

go 1.19
