#!/usr/bin/env python3
"""A stand-in for the app's server, www.auction-listings.example, which can't be had here.

It searches its own auctions (auctions.json beside it) and serves their city list, records,
pictures (img/) and PDF notice (notice.pdf) on 127.0.0.1 port 80; stubs/hosts points the
app's host name at it. Start it by hand with `python3 stubs/server.py`.
"""
import json
import os
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "auctions.json"), encoding="utf-8") as f:
    AUCTIONS = {str(a["id"]): a for a in json.load(f)}
# The app's price list by position; 0 and 10 ("Senza Limiti") set no bound.
PRICES = [None, 500, 1000, 2000, 5000, 10000, 30000, 50000, 150000, 300000, None]
DAYS = {"Ultima Settimana": 7, "Ultimo Mese": 30, "Ultimi 3 Mesi": 90, "Ultimi 6 Mesi": 180, "Ultimo Anno": 365}


def published(a):
    return datetime.strptime(a["date"], "%d/%m/%Y")


# Periods count back from the newest publication, so results don't move with the calendar.
NEWEST = max(map(published, AUCTIONS.values()))


def search(q):
    since = NEWEST - timedelta(days=DAYS[q["d"]])
    low, high = PRICES[int(q["minp"])], PRICES[int(q["maxp"])]
    found = [a for a in AUCTIONS.values()
             if q["c"] in ("ALL", a["city"]) and a["court"] == q["t"] and published(a) >= since
             and (low is None or a["price"] >= low) and (high is None or a["price"] <= high)]
    return sorted(found, key=published, reverse=True)


class Handler(BaseHTTPRequestHandler):
    def record(self, a):
        """The auction's nine strings in the app's slot order."""
        return [str(a["id"]), a["street"], a["city"], a["typology"], a["register"], a["lot"],
                f"{a['price']:,}".replace(",", "."), a["date"], f"http://{self.headers['Host']}/img/{a['id']}.png"]

    def send(self, body, kind="application/json; charset=utf-8"):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        name = os.path.splitext(os.path.basename(url.path))[0]
        if url.path == "/app/cities.php":
            return self.send(json.dumps(sorted({a["city"] for a in AUCTIONS.values()})))
        if url.path == "/app/search.php":
            try:
                return self.send(json.dumps([self.record(a) for a in search(q)]))
            except (KeyError, ValueError, IndexError):
                return self.send_error(400)
        if url.path == "/app/auction.php" and q.get("id") in AUCTIONS:
            pdf = f"http://{self.headers['Host']}/pdf/{q['id']}.pdf"
            return self.send(json.dumps(self.record(AUCTIONS[q["id"]]) + [pdf]))
        if url.path == f"/img/{name}.png" and name in AUCTIONS:
            with open(os.path.join(HERE, "img", name + ".png"), "rb") as f:
                return self.send(f.read(), "image/png")
        if url.path == f"/pdf/{name}.pdf" and name in AUCTIONS:
            with open(os.path.join(HERE, "notice.pdf"), "rb") as f:
                return self.send(f.read(), "application/pdf")
        self.send_error(404)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", 80), Handler).serve_forever()
