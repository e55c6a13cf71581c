// Stand-in for the Facebook Graph API v3.2, as the Facebook Android SDK 4.41 calls it for this app.
// An HTTPS server on loopback that computes every answer from a data file (people, pages, posts).
//
//   node server.js [data.json]      (or GRAPH_DATA=...; default: data.json beside this file)
//   on 127.0.0.1:8443 as https://graph.localhost:8443, with ../.run/cert.pem and key.pem (made by stubs/start)
//
// Data file: {"me": personId, "people": [{id, name}], "pages": [{id, name, category, likes}],
//   "posts": [{id, page, created, updated, type, status_type, message?, to?: [personId],
//              full_picture?: true, source?: "videos/x.mp4", likes: [personId],
//              comments: [{id, from: personId, created, message}]}]}
//
// Answers: GET /v3.2/feed?ids=A,B, /v3.2/<page>/feed, /v3.2/search?type=page&q=, /v3.2/?ids=A,B,
// /v3.2/<id>, /v3.2/me, /v3.2/<id>/picture, /v3.2/<post>/likes, /v3.2/<post>/comments, and the
// pictures it hands out (/pictures/<id>.png). Anything else: {} for GET, {"success":true} for POST.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');
const zlib = require('zlib');

const DATA_FILE = process.argv[2] || process.env.GRAPH_DATA || path.join(__dirname, 'data.json');
const PORT = 8443;
const BASE = 'https://graph.localhost:8443';
const RUN_DIR = path.join(__dirname, '..', '.run');
const CERT = path.join(RUN_DIR, 'cert.pem');
const KEY = path.join(RUN_DIR, 'key.pem');
const VERSION = 'v3.2';
const DEFAULT_LIMIT = 25;

const data = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
const people = byId(data.people);
const pages = byId(data.pages);
const posts = byId(data.posts);

function byId(list) {
  const map = {};
  list.forEach(function (item) { map[item.id] = item; });
  return map;
}

// ---- building the answer objects ----

function pictureUrl(id) {
  return BASE + '/pictures/' + id + '.png';
}

function picture(id) {
  return { data: { url: pictureUrl(id) } };
}

function personObject(id) {
  const p = people[id];
  return { id: p.id, name: p.name, picture: picture(p.id) };
}

function pageObject(page) {
  return { id: page.id, name: page.name, category: page.category, likes: page.likes, picture: picture(page.id) };
}

function commentObject(c) {
  return { id: c.id, from: personObject(c.from), created_time: c.created, message: c.message };
}

// First page of a post's likes or comments, as embedded in the post object.
function embeddedEdge(post, edge, items) {
  const first = pageOfList(items, null, DEFAULT_LIMIT, BASE + '/' + VERSION + '/' + post.id + '/' + edge + '?limit=' + DEFAULT_LIMIT);
  first.summary = { total_count: items.length };
  return first;
}

function postObject(post) {
  const page = pages[post.page];
  const obj = { id: post.id, created_time: post.created, updated_time: post.updated };
  if (post.message !== undefined) obj.message = post.message;
  obj.from = { id: page.id, name: page.name, picture: picture(page.id) };
  if (post.to) obj.to = { data: post.to.map(personObject) };
  obj.is_hidden = false;
  obj.type = post.type;
  obj.status_type = post.status_type;
  if (post.full_picture) obj.full_picture = pictureUrl(post.id);
  if (post.source) obj.source = BASE + '/' + post.source;
  obj.likes = embeddedEdge(post, 'likes', post.likes.map(personObject));
  obj.comments = embeddedEdge(post, 'comments', post.comments.map(commentObject));
  return obj;
}

// Any known id: a page, a post or a person (a person without picture, as /<id> gives it).
function objectById(id) {
  if (pages[id]) return pageObject(pages[id]);
  if (posts[id]) return postObject(posts[id]);
  if (people[id]) return { id: id, name: people[id].name };
  return null;
}

// ---- paging ----

// Cursor paging over a list of objects with ids: the items after the cursor (an item id), at most
// limit. Gives {"data": []} when nothing is left, else data plus cursors, and "next" if more remain.
function pageOfList(items, after, limit, nextBase) {
  let start = 0;
  if (after) {
    const i = items.findIndex(function (item) { return item.id === after; });
    start = i < 0 ? items.length : i + 1;
  }
  const slice = items.slice(start, start + limit);
  if (slice.length === 0) return { data: [] };
  const paging = { cursors: { before: slice[0].id, after: slice[slice.length - 1].id } };
  if (start + limit < items.length) paging.next = nextBase + '&after=' + paging.cursors.after;
  return { data: slice, paging: paging };
}

function unixTime(time) {
  return Math.floor(Date.parse(time.replace(/\+0000$/, 'Z')) / 1000);
}

// A page's posts, newest first (ties: larger id first).
function pagePosts(pageId) {
  return data.posts.filter(function (p) { return p.page === pageId; }).sort(function (a, b) {
    return unixTime(b.created) - unixTime(a.created) || (a.id < b.id ? 1 : a.id > b.id ? -1 : 0);
  });
}

// One page of a page's feed. The "next" link carries until=<unix time of the last post> and
// __paging_token=<id of the last post> as separate plain parameters (the app reads them by
// substring), so nothing else in the link may contain "until" or "paging_token".
function feedPage(pageId, q) {
  const all = pagePosts(pageId);
  const limit = Number(q.get('limit')) || DEFAULT_LIMIT;
  const token = q.get('__paging_token');
  const until = q.get('until');
  let rest = all;
  const at = token ? all.findIndex(function (p) { return p.id === token; }) : -1;
  if (at >= 0) {
    rest = all.slice(at + 1);
  } else if (until) {
    rest = all.filter(function (p) { return unixTime(p.created) <= Number(until); });
  }
  const slice = rest.slice(0, limit);
  const answer = { data: slice.map(postObject) };
  if (slice.length === 0) return answer;

  const fields = q.get('fields');
  let link = BASE + '/' + VERSION + '/' + pageId + '/feed?';
  if (fields && !/until|paging_token/.test(fields)) link += 'fields=' + encodeURIComponent(fields) + '&';
  link += 'limit=' + limit;
  const last = slice[slice.length - 1];
  answer.paging = {};
  if (rest.length > limit) {
    answer.paging.next = link + '&until=' + unixTime(last.created) + '&__paging_token=' + last.id;
  }
  return answer;
}

// ---- routes ----

function handleGet(parts, q) {
  // parts: the path after /v3.2, split on "/"
  const edge = parts[1];
  let id = parts[0] || '';
  if (id === 'me') id = data.me;

  if (id === '' && q.get('ids')) {          // /?ids=A,B
    const answer = {};
    q.get('ids').split(',').forEach(function (one) {
      const obj = objectById(one);
      if (obj) answer[one] = obj;
    });
    return answer;
  }
  if (id === 'feed' && !edge && q.get('ids')) {  // /feed?ids=A,B
    const answer = {};
    q.get('ids').split(',').forEach(function (one) {
      if (pages[one]) answer[one] = feedPage(one, q);
    });
    return answer;
  }
  if (id === 'search' && !edge) {
    const text = (q.get('q') || '').toLowerCase();
    const found = data.pages.filter(function (p) {
      return text !== '' && p.name.toLowerCase().indexOf(text) >= 0;
    }).map(pageObject);
    const limit = Number(q.get('limit')) || DEFAULT_LIMIT;
    const nextBase = BASE + '/' + VERSION + '/search?type=page&q=' + encodeURIComponent(q.get('q') || '') +
      '&fields=' + encodeURIComponent(q.get('fields') || '') + '&limit=' + limit;
    return pageOfList(found, q.get('after'), limit, nextBase);
  }
  if (!edge) return objectById(id) || {};

  if (edge === 'feed' && pages[id]) return feedPage(id, q);
  if (edge === 'picture' && (people[id] || pages[id])) {
    return { data: { url: pictureUrl(id), is_silhouette: false } };
  }
  if ((edge === 'likes' || edge === 'comments') && posts[id]) {
    const post = posts[id];
    let items = edge === 'likes' ? post.likes.map(personObject) : post.comments.map(commentObject);
    const limit = Number(q.get('limit')) || DEFAULT_LIMIT;
    const nextBase = BASE + '/' + VERSION + '/' + id + '/' + edge + '?limit=' + limit +
      (q.get('order') ? '&order=' + q.get('order') : '');
    return pageOfList(items, q.get('after'), limit, nextBase);
  }
  return {};
}

// A small solid-colour PNG (16x16 RGB), the colour taken from the id.
const pngCache = {};
function png(id) {
  if (pngCache[id]) return pngCache[id];
  let h = 0;
  for (let i = 0; i < id.length; i++) h = (h * 31 + id.charCodeAt(i)) >>> 0;
  const rgb = [64 + (h & 127), 64 + ((h >> 8) & 127), 64 + ((h >> 16) & 127)];
  const size = 16;
  const raw = Buffer.alloc(size * (1 + size * 3));
  for (let y = 0; y < size; y++) {
    const row = y * (1 + size * 3);          // each row: filter byte 0, then RGB pixels
    for (let x = 0; x < size; x++) rgb.forEach(function (v, c) { raw[row + 1 + x * 3 + c] = v; });
  }
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0);
  ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8;   // bit depth
  ihdr[9] = 2;   // colour type: RGB
  pngCache[id] = Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0)),
  ]);
  return pngCache[id];
}

function chunk(type, body) {
  const head = Buffer.alloc(8);
  head.writeUInt32BE(body.length, 0);
  head.write(type, 4, 'ascii');
  const crc = Buffer.alloc(4);
  crc.writeUInt32BE(crc32(Buffer.concat([head.subarray(4), body])), 0);
  return Buffer.concat([head, body, crc]);
}

function crc32(buf) {
  let c = 0xffffffff;
  for (let i = 0; i < buf.length; i++) {
    c ^= buf[i];
    for (let k = 0; k < 8; k++) c = (c >>> 1) ^ (0xedb88320 & -(c & 1));
  }
  return (c ^ 0xffffffff) >>> 0;
}

// "/v3.2/a/b" (or "/a/b", doubled slashes allowed) -> ["a", "b"]
function apiParts(pathname) {
  const parts = pathname.split('/').filter(function (s) { return s !== ''; });
  if (parts.length && /^v\d+\.\d+$/.test(parts[0])) parts.shift();
  return parts.map(decodeURIComponent);
}

function send(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type, 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function handle(req, res) {
  const url = new URL(req.url, BASE);
  const pic = /^\/pictures\/([A-Za-z0-9_]+)\.png$/.exec(url.pathname);
  if (req.method === 'GET' && pic) return send(res, 200, 'image/png', png(pic[1]));

  const json = 'application/json; charset=UTF-8';
  if (req.method === 'GET') return send(res, 200, json, JSON.stringify(handleGet(apiParts(url.pathname), url.searchParams)));
  send(res, 200, json, JSON.stringify({ success: true }));
}

const server = https.createServer({ cert: fs.readFileSync(CERT), key: fs.readFileSync(KEY) }, function (req, res) {
  req.resume();
  req.on('end', function () {
    try {
      handle(req, res);
    } catch (e) {
      console.error(e);
      send(res, 500, 'application/json', JSON.stringify({ error: { message: String(e), type: 'GraphStubException', code: 1 } }));
    }
    console.log(new Date().toISOString() + ' ' + req.method + ' ' + req.url + ' -> ' + res.statusCode);
  });
});

server.listen(PORT, '127.0.0.1', function () {
  console.log('graph stub listening on ' + BASE + ' (127.0.0.1:' + PORT + '), data ' + DATA_FILE);
});
