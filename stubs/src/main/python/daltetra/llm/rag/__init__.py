# Part of the plain stand-in of the product's Python runtime (see daltetra/__init__.py).
