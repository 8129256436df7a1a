# A plain stand-in of the product's Python runtime (a host that is not rebuilt here): only the
# modules that the Java side launches with `python -m daltetra...`, speaking its protocol and doing
# the work plainly. Standard library and Debian's python3-* packages only. See the README.


_RECIPE_API = ("Dataset", "_dataset_writer_atexit_handler", "_folder_writer_atexit_handler")


def __getattr__(name):
    # the recipe API (daltetra.Dataset, ...), imported when first used
    if name in _RECIPE_API:
        from daltetra import dataset
        return getattr(dataset, name)
    raise AttributeError("module 'daltetra' has no attribute %r" % name)
