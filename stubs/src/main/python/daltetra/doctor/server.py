# Part of the plain stand-in of the product's Python runtime: the ML lab's Python back end
# (`python -m daltetra.doctor.server PORT SECRET [--dku-trace-fmis=...]`) that AnalysisMLKernel starts.
# Each request {"command", "arg"} of SingleCommandKernelLink is answered with the protocol's error:
# training, scoring and the other commands of the Python back end outgrow the stand-in (the ML lab's
# MLlib back end trains).
import sys

from daltetra._standin import NotInStandIn, serve


def handle(request, link):
    raise NotInStandIn("The ML lab's Python back end command '%s'" % request.get("command"))


if __name__ == "__main__":
    serve(handle, [a for a in sys.argv if not a.startswith("--")])
