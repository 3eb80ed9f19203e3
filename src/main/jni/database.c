/* libdatabase40, 4142, 43 and 44: Application loads one of them by SDK level; no Java code calls into them. */
