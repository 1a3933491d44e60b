net module
